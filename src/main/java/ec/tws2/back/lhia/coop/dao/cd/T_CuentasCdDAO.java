/*
 * Repository for T_CuentasCd accounts keyed by Long, with lookups derived from the method names.
 */
package ec.tws2.back.lhia.coop.dao.cd;

import ec.tws2.back.lhia.coop.entity.cd.T_CuentasCd;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface T_CuentasCdDAO extends JpaRepository<T_CuentasCd, Long> {

    /**
     * Returns an empty Optional when nothing matches; several matches raise an exception.
     */
    public Optional<T_CuentasCd> findByNombre(String nombre);

    public Optional<T_CuentasCd> findByIdentificacion(String identificacion);

    public Optional<T_CuentasCd> findByUsuario(String usuario);
    
}
