/*
 * Repository for T_CuentasCa accounts keyed by Long, with lookups derived from the method names.
 */
package ec.tws2.back.lhia.coop.dao.ca;

import ec.tws2.back.lhia.coop.entity.ca.T_CuentasCa;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface T_CuentasCaDAO extends JpaRepository<T_CuentasCa, Long> {

    /**
     * Returns an empty Optional when nothing matches; several matches raise an exception.
     */
    public Optional<T_CuentasCa> findByNombre(String nombre);

    public Optional<T_CuentasCa> findByIdentificacion(String identificacion);

    public Optional<T_CuentasCa> findByUsuario(String usuario);
    
}
