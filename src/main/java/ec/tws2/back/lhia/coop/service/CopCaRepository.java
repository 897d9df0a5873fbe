/*
 * Contract mapping a question, earlier Conversacion entries and a bot identifier to a String, with
 * bulk embedding generation.
 */
package ec.tws2.back.lhia.coop.service;

import ec.tws2.back.lhia.coop.data.Conversacion;

import java.util.List;

public interface CopCaRepository {

    String findProductsByQuestion(String pregunta, List<Conversacion> conversaciones, String bot);

    void generateEmbeddingsForProducts();
}
