package ec.tws2.back.lhia.coop.data;

import lombok.Data;

/**
 * JSON answer of questionV2.
 */
@Data
public class RespuestaRobot {
    /**
     * Carries the answer text under the JSON key respuesta.
     */
    private String respuesta;
}
