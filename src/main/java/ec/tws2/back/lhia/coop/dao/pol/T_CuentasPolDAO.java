/*
 * Finds account rows by name, identification or user through derived queries, each giving an empty
 * Optional when nothing matches.
 */
package ec.tws2.back.lhia.coop.dao.pol;

import ec.tws2.back.lhia.coop.entity.pol.T_CuentasPol;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface T_CuentasPolDAO extends JpaRepository<T_CuentasPol,Long>{
    /**
     * Spring Data builds the query from the method name; several matching rows cause an exception,
     * not a choice.
     */
    public Optional<T_CuentasPol> findByNombre(String nombre);
    public Optional<T_CuentasPol> findByIdentificacion(String identificacion);
    public Optional<T_CuentasPol> findByUsuario(String usuario);
}
