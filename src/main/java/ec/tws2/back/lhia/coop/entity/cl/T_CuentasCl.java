package ec.tws2.back.lhia.coop.entity.cl;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/**
 * A member's account; usuario is the name the member signs in with, certificado the file name of
 * the account's certificate.
 */
@Entity
@Table(name = "t_cuentas_cl")
@Getter
@Setter
public class T_CuentasCl {

    /**
     * Assigned by the database identity column on insert, so it stays null until the row is first
     * saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nombre;
    private String identificacion;
    private String usuario;
    private double saldo;
    private String correo_electronico;
    private String certificado;
    private String tipo_cuenta;
    private String cuenta;
}
