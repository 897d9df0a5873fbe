/*
 * Reads the recent movement rows for one account, chosen by that account's identification value.
 */
package ec.tws2.back.lhia.coop.dao.pol;

import ec.tws2.back.lhia.coop.entity.pol.T_MovimientosPol;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface T_MovimientosPolDAO extends JpaRepository<T_MovimientosPol,Long>{
    /**
     * The query follows the t_cuentas_usuario association, newest id first; LIMIT 10 caps it, so
     * ids 1 to 25 give 25 down to 16.
     */
    @Query("select m from T_MovimientosPol m where m.t_cuentas_usuario.identificacion=:identificacion ORDER BY m.id DESC LIMIT 10")
    public List<T_MovimientosPol> obtenerUltimos10Movimientos(@Param("identificacion") String identificacion);
}
