package ec.tws2.back.lhia.coop.data;

import lombok.Data;

/**
 * Transfer data that the completion extracts from the member's text: to whom, and how much.
 */
@Data
public class Cuenta {
    /**
     * persona is matched against an account's nombre to find the payee.
     */
    private String persona;
    private double monto;
}
