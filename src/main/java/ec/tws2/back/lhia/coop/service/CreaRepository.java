/*
 * Contract like the bot-specific ones but with no bot argument: a question and a Conversacion list
 * yield a String.
 */
package ec.tws2.back.lhia.coop.service;

import ec.tws2.back.lhia.coop.data.Conversacion;

import java.util.List;

public interface CreaRepository {

    String findProductsByQuestion(String question, List<Conversacion> cuestionarios);

    void generateEmbeddingsForProducts();
}
