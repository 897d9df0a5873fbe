/*
 * Repository for T_CuentasCl accounts keyed by Long, with lookups derived from the method names.
 */
package ec.tws2.back.lhia.coop.dao.cl;

import ec.tws2.back.lhia.coop.entity.cl.T_CuentasCl;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface T_CuentasClDAO extends JpaRepository<T_CuentasCl, Long> {

    /**
     * Returns an empty Optional when nothing matches; several matches raise an exception.
     */
    public Optional<T_CuentasCl> findByNombre(String nombre);

    public Optional<T_CuentasCl> findByIdentificacion(String identificacion);

    public Optional<T_CuentasCl> findByUsuario(String usuario);
    
}
