/*
 * Feeds a list view with one row per JSON message, filling a reused row layout with a company name
 * and a description taken from that message. getView inflates a row only when none is handed back
 * for reuse, and keeps the row's views in a ViewHolder tag so later calls skip the lookups.
 */
package com.garrivik.cidadeonline;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AdapterListMensagem extends BaseAdapter {
	/**
	 * Static, so every adapter instance reads the list passed to the most recent constructor.
	 */
	private static ArrayList<JSONObject> itens;
	private LayoutInflater l_Inflater;

	public AdapterListMensagem(Context context, ArrayList<JSONObject> results) {
		itens = results;
		l_Inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return itens.size();
	}

	public Object getItem(int position) {
		return itens.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = l_Inflater.inflate(R.layout.item_list_mensagem, null);
			holder = new ViewHolder();
			holder.nomeLoja = (TextView) convertView.findViewById(R.id.tAcaoLoja);
			holder.descAcao = (TextView) convertView.findViewById(R.id.tAcaoDescricao);
			holder.icoAcao = (ImageView) convertView.findViewById(R.id.imageIcoAcao);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		JSONObject msg = itens.get(position);
		
		
		String descricao = UrbameApp.getJsonString(msg,"descricao");		
		String nomeEmpresa = UrbameApp.getJsonString(msg,"nomeEmpresa");

		
		// An empty name falls back to the "empresa" key; an empty description becomes "loja : "
		// plus the "loja" value, e.g. "loja : Centro" when loja is "Centro".
		if(nomeEmpresa==null || nomeEmpresa.length()==0){
			nomeEmpresa =  UrbameApp.getJsonString(msg,"empresa") ;
		}
		
		if(descricao==null || descricao.length()==0){
			descricao =  "loja : "+UrbameApp.getJsonString(msg,"loja") ;
		}
		
		Log.d("Urbame"," DEscricao "+nomeEmpresa + " --- "+descricao);
		
		if(nomeEmpresa!=null)
		holder.nomeLoja.setText(nomeEmpresa);
		if(descricao!=null)
		holder.descAcao.setText(descricao);

		return convertView;
	}

	public static class ViewHolder {
		TextView nomeLoja;
		TextView descAcao;
		ImageView icoAcao;

	}
}
