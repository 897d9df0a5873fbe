/*
 * Checks each cooperative's document endpoints against the OpenAiHelper stubs. A document and two
 * sections go straight into that cooperative's tables, /generaEmb is called as a user, and then
 * the rows or the answers are checked. The stub chat echoes the last message it receives, so an
 * answer shows which section text reached the prompt.
 */
package ec.tws2.back.lhia.coop;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * Each cooperative's assistant: embeddings of its indexed sections, and answers from the best one.
 */
class AsistenteTest extends ServiceTestBase {

    static final String HORARIO = "El horario de atencion de las agencias es de lunes a viernes";
    static final String REQUISITOS = "Los requisitos para abrir una cuenta son cedula y planilla de servicios";

    /**
     * Document 1 gets two sections. HORARIO has the given generado flag and the placeholder
     * embedding 'previo'; REQUISITOS has generado 0 and no embedding, so only HORARIO can count as
     * already generated.
     */
    void sections(String table, long generado) {
        jdbc.update("insert into t_documento_" + table + " (id_documento, nombre, generado) values (1, 'Reglamento', 0)");
        jdbc.update("insert into t_seccion_documento_" + table + " (texto, generado, score, id_documento, embedding) values (?, ?, 0, 1, 'previo')",
                HORARIO, generado);
        jdbc.update("insert into t_seccion_documento_" + table + " (texto, generado, score, id_documento) values (?, 0, 0, 1)", REQUISITOS);
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cb,cb", "cd,cd", "cl,cl", "cpjl,padre_julian_lorente", "policia,pol" })
    void generaEmbLeavesGeneratedSectionsAlone(String prefix, String table) throws Exception {
        sections(table, 1);

        mvc.perform(get("/" + prefix + "/generaEmb").header("Authorization", "Bearer " + token("ana", "user")))
                .andExpect(status().isOk());

        // REQUISITOS was not generated, so it must now be flagged 1 and hold the stub's 1024
        // values joined by commas; HORARIO, flagged 1 beforehand, must still hold 'previo'.
        Map<String, Object> nueva = jdbc.queryForMap("select * from t_seccion_documento_" + table + " where texto = ?", REQUISITOS);
        assertThat(nueva.get("generado")).isEqualTo(1L);
        assertThat(nueva.get("embedding").toString().split(",")).hasSize(1024);
        Map<String, Object> previa = jdbc.queryForMap("select * from t_seccion_documento_" + table + " where texto = ?", HORARIO);
        assertThat(previa.get("embedding")).isEqualTo("previo");
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cb,cb", "cd,cd", "cl,cl", "cpjl,padre_julian_lorente", "policia,pol" })
    void answersFromTheBestSectionOrSaysThereIsNoContext(String prefix, String table) throws Exception {
        // Both sections start ungenerated here, so both get stub embeddings before the questions
        // are asked.
        sections(table, 0);
        mvc.perform(get("/" + prefix + "/generaEmb").header("Authorization", "Bearer " + token("ana", "user")));

        // The question repeats horario, atencion, agencias, lunes and viernes from HORARIO and no
        // word of four letters or more from REQUISITOS, so only HORARIO should appear in the
        // echoed prompt.
        assertThat(ask(prefix, "Cual es el horario de atencion de las agencias de lunes a viernes?"))
                .contains("CONTEXTO:Reglamento SECCION:" + HORARIO).doesNotContain(REQUISITOS);
        // Quien, gano, partido and futbol appear in neither section, so no section is expected and
        // the no-context text is returned.
        assertThat(ask(prefix, "Quien gano el partido de futbol?"))
                .contains("No se encontró contexto en los documentos indexados").doesNotContain("SECCION");
    }

    @ParameterizedTest
    @CsvSource({ "andalucia,a", "ca,ca", "cd,cd", "cl,cl", "cpjl,padre_julian_lorente", "policia,pol" })
    void questionWithNumbersOrCreditIsAnsweredFromTheSections(String prefix, String table) throws Exception {
        // The stub keeps é as a letter and drops 12, so the question, which repeats the section
        // text, shares its longer words. Prefix cb is left out here.
        jdbc.update("insert into t_documento_" + table + " (id_documento, nombre, generado) values (1, 'Reglamento', 0)");
        jdbc.update("insert into t_seccion_documento_" + table + " (texto, generado, score, id_documento) values (?, 0, 0, 1)",
                "Requisitos del crédito de consumo a 12 meses: cedula y rol de pagos");
        mvc.perform(get("/" + prefix + "/generaEmb").header("Authorization", "Bearer " + token("ana", "user")));

        assertThat(ask(prefix, "Requisitos del crédito de consumo a 12 meses?")).contains("SECCION:Requisitos del crédito");
    }
}
