/*
 * Repository for T_MovimientosCd movements keyed by Long, plus one recent-history query.
 */
package ec.tws2.back.lhia.coop.dao.cd;

import ec.tws2.back.lhia.coop.entity.cd.T_MovimientosCd;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface T_MovimientosCdDAO extends JpaRepository<T_MovimientosCd, Long>{
	/**
	 * Follows t_cuentas_usuario to the account with that identificacion and returns at most ten of
	 * its movements, newest id first; an empty list if none.
	 */
	@Query("select m from T_MovimientosCd m where m.t_cuentas_usuario.identificacion=:identificacion ORDER BY m.id DESC LIMIT 10")
    public List<T_MovimientosCd> obtenerUltimos10Movimientos(@Param("identificacion") String identificacion);
}
