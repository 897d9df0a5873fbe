/*
 * Contract that turns a question, prior Conversacion turns and a bot identifier into a String,
 * plus an embedding-generation step.
 */
package ec.tws2.back.lhia.coop.service;

import ec.tws2.back.lhia.coop.data.Conversacion;

import java.util.List;

public interface CopAndaluciaRepository {

    String findProductsByQuestion(String pregunta, List<Conversacion> conversaciones, String bot);

    void generateEmbeddingsForProducts();
}
