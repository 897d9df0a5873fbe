/*
 * Pairs a content string with a document string; Lombok generates the accessors.
 */
package ec.tws2.back.lhia.coop.data;

import lombok.Data;

@Data
public class RespuestaVector {
    private String contenido;
    private String documento;
}
