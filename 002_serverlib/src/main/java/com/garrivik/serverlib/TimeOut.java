package com.garrivik.serverlib;

import android.os.SystemClock;

/**
 * Usada para contar o tempo de um frame decorrido permitindo comparar esse
 * frame pra dar tempo de uma animação por exemplo...
 */
public class TimeOut implements Runnable {

	private float timeDeltaSeconds;// o contado atual do time delta

	private long mLastTime;
	private float timeDelta;

	private long time = SystemClock.uptimeMillis();

	private boolean beatSecond;

	private float beatMark;

	long frames_cont;

	/**
	 * O construtor inicial zera a varivel dos segundos, segundodeltas
	 */
	public TimeOut(float beat_mark) 
	{
		mLastTime = time;
		this.timeDeltaSeconds = 0;
		// beatMark is the interval in milliseconds, compared against uptime deltas.
		this.beatMark = beat_mark;
	}

	/**
	 * Retorna o tempo acumulado, somado em 1000 a cada intervalo completo
	 */
	public float getTime()
	{
		return timeDeltaSeconds;
	}

	/**
	 * Reinicia o contador de tempo, normalmente deve ser utilizado ao iniciar a
	 * parte da aplicação que usar esse contador ... assim como no construtor
	 * mas mudando o tempo deltaseconds para 0...
	 */
	public void reset()
	{
		this.timeDeltaSeconds = 0;
		this.timeDelta = 0.0f;
		time = SystemClock.uptimeMillis();
		mLastTime = time;
	}

	public boolean isTimeOut()
	{
		return beatSecond;
	}

	/**
	 * atualiza a variavel chamando de atualiza() a cada frame
	 * 
	 */
	public void run ()
	{
		time = SystemClock.uptimeMillis();
		/* verifica a quantidade de delta desde a ultima marca */
		timeDelta = time - mLastTime;

		// The mark moves to now, so isTimeOut is true for one run() call per interval. With a
		// beatMark of 60000, calls before 60000 ms return false, the call at 60000 returns true,
		// and the next call returns false again.
		if (timeDelta >= this.beatMark) { // passou o intervalo beatMark

			// Adds 1000 per completed interval, whatever the interval length.
			timeDeltaSeconds += 1000.0f;
			this.mLastTime = time;
			beatSecond = true;

		} else {
			beatSecond = false;
		}
	}

}
