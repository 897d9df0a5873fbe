/*
 * Reads the recent movement rows for one account, chosen by that account's identification value.
 */
package ec.tws2.back.lhia.coop.dao.cpjl;

import ec.tws2.back.lhia.coop.entity.cpjl.T_MovimientosCpjl;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface T_MovimientosCpjlDAO extends JpaRepository<T_MovimientosCpjl,Long>{
    /**
     * The query follows the t_cuentas_usuario association and orders by id descending with LIMIT
     * 10, so ids 1 to 25 give 25 down to 16.
     */
    @Query("select m from T_MovimientosCpjl m where m.t_cuentas_usuario.identificacion=:identificacion ORDER BY m.id DESC LIMIT 10")
    public List<T_MovimientosCpjl> obtenerUltimos10Movimientos(@Param("identificacion") String identificacion);
}
