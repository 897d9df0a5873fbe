package ec.tws2.back.lhia.coop.data;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Credit data that the completion extracts from the member's text, under the JSON names that the
 * prompt asks for.
 */
@Data
public class Credito {
    private double monto;
    /**
     * Bound from the JSON keys interesAnual and plazoMeses, not the field names.
     */
    @JsonProperty("interesAnual")
    private double interes;
    @JsonProperty("plazoMeses")
    private double plazo;
}
