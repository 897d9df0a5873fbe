/*
 * A JPA entity for one movements row, whose id the database fills in on insert. Both references
 * are many-to-one, so the same account may appear in many rows, on the paying side or the
 * receiving side.
 */
package ec.tws2.back.lhia.coop.entity.cb;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/**
 * A movement of t_cuentas_usuario's account made to t_cuentas; fecha is kept as dd/MM/yyyy.
 */
@Entity
@Table(name = "t_movimientos_cb")
@Getter
@Setter
public class T_MovimientosCb {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String movimiento;
    private double monto;
    private String tipo;
    private String fecha;

    @ManyToOne
    private T_CuentasCb t_cuentas;

    @ManyToOne
    private T_CuentasCb t_cuentas_usuario;
}
