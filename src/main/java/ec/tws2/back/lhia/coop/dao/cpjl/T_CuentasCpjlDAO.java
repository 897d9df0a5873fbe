/*
 * Finds account rows by name, identification or user through derived queries, each giving an empty
 * Optional when nothing matches.
 */
package ec.tws2.back.lhia.coop.dao.cpjl;

import ec.tws2.back.lhia.coop.entity.cpjl.T_CuentasCpjl;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface T_CuentasCpjlDAO extends JpaRepository<T_CuentasCpjl,Long>{
    /**
     * Spring Data builds the query from the method name; if several rows match, it throws instead
     * of picking one.
     */
    public Optional<T_CuentasCpjl> findByNombre(String nombre);
    public Optional<T_CuentasCpjl> findByIdentificacion(String identificacion);
    public Optional<T_CuentasCpjl> findByUsuario(String usuario);
}
