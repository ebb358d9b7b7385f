/*
 * Checks that AdapterListMensagem fills the store and description views of a row from each JSON
 * item, and that a recycled row is reused and refilled.
 */
package com.garrivik.cidadeonline;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdapterListMensagemTest {

	@Test
	public void rowsShowCompanyAndDescriptionWithFallbacks() throws Exception {
		ArrayList<JSONObject> itens = new ArrayList<JSONObject>();
		itens.add(new JSONObject("{\"nomeEmpresa\":\"Padaria\",\"descricao\":\"pao quente\"}"));
		// An empty nomeEmpresa must fall back to empresa, and a missing descricao is replaced by
		// the loja value prefixed with "loja : ".
		itens.add(new JSONObject("{\"nomeEmpresa\":\"\",\"empresa\":\"Bar\",\"loja\":\"Centro\"}"));
		AdapterListMensagem adapter = new AdapterListMensagem(RuntimeEnvironment.getApplication(), itens);
		FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		assertEquals(2, adapter.getCount());

		View row = adapter.getView(0, null, parent);
		assertEquals("Padaria", ((TextView) row.findViewById(R.id.tAcaoLoja)).getText().toString());
		assertEquals("pao quente", ((TextView) row.findViewById(R.id.tAcaoDescricao)).getText().toString());

		// Passing the first row as convertView must return that same view, so the second item's
		// texts overwrite the first item's.
		View recycled = adapter.getView(1, row, parent);
		assertEquals(row, recycled);
		assertEquals("Bar", ((TextView) row.findViewById(R.id.tAcaoLoja)).getText().toString());
		assertEquals("loja : Centro", ((TextView) row.findViewById(R.id.tAcaoDescricao)).getText().toString());
	}
}
