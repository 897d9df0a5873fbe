/*
 * Repository for T_MovimientosAndalucia movements keyed by Long, plus one recent-history query.
 */
package ec.tws2.back.lhia.coop.dao.andalucia;

import ec.tws2.back.lhia.coop.entity.andalucia.T_MovimientosAndalucia;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface T_MovimientosAndaluciaDAO extends JpaRepository<T_MovimientosAndalucia, Long>{
	/**
	 * Joins through t_cuentas_usuario and keeps the movements of the account with that
	 * identificacion, newest id first, at most ten; an unknown identificacion gives an empty list.
	 */
	@Query("select m from T_MovimientosAndalucia m where m.t_cuentas_usuario.identificacion=:identificacion ORDER BY m.id DESC LIMIT 10")
    public List<T_MovimientosAndalucia> obtenerUltimos10Movimientos(@Param("identificacion") String identificacion);
}
