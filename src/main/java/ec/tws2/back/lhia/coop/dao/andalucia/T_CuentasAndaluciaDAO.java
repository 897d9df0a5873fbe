/*
 * Repository for T_CuentasAndalucia accounts keyed by Long, with three lookups that Spring Data
 * derives from the method names.
 */
package ec.tws2.back.lhia.coop.dao.andalucia;

import ec.tws2.back.lhia.coop.entity.andalucia.T_CuentasAndalucia;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface T_CuentasAndaluciaDAO extends JpaRepository<T_CuentasAndalucia, Long> {

    /**
     * Returns an empty Optional when nothing matches; several matches raise an exception.
     */
    public Optional<T_CuentasAndalucia> findByNombre(String nombre);

    public Optional<T_CuentasAndalucia> findByIdentificacion(String identificacion);

    public Optional<T_CuentasAndalucia> findByUsuario(String usuario);
    
}
