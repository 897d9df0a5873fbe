/*
 * Repository for T_CuentasCb accounts keyed by Long, with lookups derived from the method names.
 */
package ec.tws2.back.lhia.coop.dao.cb;

import ec.tws2.back.lhia.coop.entity.cb.T_CuentasCb;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface T_CuentasCbDAO extends JpaRepository<T_CuentasCb, Long> {

    /**
     * Returns an empty Optional when nothing matches; several matches raise an exception.
     */
    public Optional<T_CuentasCb> findByNombre(String nombre);

    public Optional<T_CuentasCb> findByIdentificacion(String identificacion);

    public Optional<T_CuentasCb> findByUsuario(String usuario);
    
}
