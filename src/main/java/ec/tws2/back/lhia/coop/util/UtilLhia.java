/*
 * Helpers for the conversation list, for embedding strings and for masking identifiers. Embeddings
 * travel as comma-separated doubles: parseEmbedding builds them and cosineSimilarity reads them
 * back.
 */
package ec.tws2.back.lhia.coop.util;

import ec.tws2.back.lhia.coop.data.Conversacion;

import java.util.List;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilLhia {
	private Logger log = Logger.getLogger(UtilLhia.class.getName());
	
	/**
	 * An empty list logs only the two outer separator lines.
	 */
	public void mostrarLista( List<Conversacion> lstConversation) {
		log.info("------------------------------------------------------------------------");
		for (int i=0;i<lstConversation.size();i++) {
			log.info("rol:"+lstConversation.get(i).getRole());
			log.info("mensaje:"+lstConversation.get(i).getContent());
			log.info("------------------------------------------------------------------------");

		}
		log.info("------------------------------------------------------------------------");

	}
	
	/**
	 * Scans from the last entry down to index 1 and returns the first assistant content found, or
	 * "" if there is none. Index 0, where the system instruction sits, is never checked, and an
	 * empty list skips the loop.
	 */
	public String obtenerUltimaRespuesta(List<Conversacion> lstConversation) {
		String resp="";
		for (int i =lstConversation.size()-1; i>0;i--) {
			if(lstConversation.get(i).getRole().equals("assistant")) {
				resp=lstConversation.get(i).getContent();
				break;
			}
			
		}
		return resp;
	}
	
	/**
	 * Example: {"embedding":[0.5,-1]} gives "0.5,-1.0", because each value is written as a double.
	 */
	public  String parseEmbedding(String response) {
        JSONObject jsonObject = new JSONObject(response);
        JSONArray jsonArray = jsonObject.getJSONArray("embedding");

        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < jsonArray.length(); i++) {
            stringBuilder.append(jsonArray.getDouble(i));
            if (i != jsonArray.length() - 1) {
                stringBuilder.append(",");
            }
        }

        return stringBuilder.toString();
     }
	
	public double cosineSimilarity(String embedding1, String embedding2) {
        double[] arr1 = Stream.of(embedding1.split(","))
                .mapToDouble(Double::parseDouble)
                .toArray();

        double[] arr2 = Stream.of(embedding2.split(","))
                .mapToDouble(Double::parseDouble)
                .toArray();

        double dotProduct = 0.0;
        double norm1 = 0.0;
        double norm2 = 0.0;

        // The loop runs over the first vector's length, so the second vector must be at least as
        // long, and any extra values are ignored. Example: "1,0" and "1,1" give 1 / (1 × √2) ≈
        // 0.707. An all-zero vector gives 0/0, which is NaN.
        for (int i = 0; i < arr1.length; i++) {
            dotProduct += arr1[i] * arr2[i];
            norm1 += Math.pow(arr1[i], 2);
            norm2 += Math.pow(arr2[i], 2);
        }

        return dotProduct / (Math.sqrt(norm1) * Math.sqrt(norm2));
     }
	
	public String enmascararNumeroCuenta(String numeroCuenta) {
		if (numeroCuenta.length() < 4) {
			return numeroCuenta; // No se puede enmascarar si tiene menos de 4 dígitos
		}
		String ultimos4 = numeroCuenta.substring(numeroCuenta.length() - 4);
		// "." is a regex matching any character, so every leading character becomes X:
		// "1234567890" becomes "XXXXXX7890".
		String enmascarada = numeroCuenta.substring(0, numeroCuenta.length() - 4).replaceAll(".", "X");
		return enmascarada + ultimos4;
	}
	
	public String enmascararCedula(String numeroCedula) {
		if (numeroCedula.length() < 3) {
			return numeroCedula; // No se puede enmascarar si tiene menos de 3 dígitos
		}
		String ultimos3 = numeroCedula.substring(numeroCedula.length() - 3);
		// The same scheme keeps three characters, so "12345" becomes "XX345".
		String enmascarada = numeroCedula.substring(0, numeroCedula.length() - 3).replaceAll(".", "X");
		return enmascarada + ultimos3;
	}
}
