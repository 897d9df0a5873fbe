/*
 * Spring Data JPA repository for DocumentoAndalucia entities keyed by Long, with inherited CRUD
 * plus one native query.
 */
package ec.tws2.back.lhia.coop.dao.andalucia;

import ec.tws2.back.lhia.coop.entity.andalucia.DocumentoAndalucia;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoAndaluciaDAO extends JpaRepository<DocumentoAndalucia, Long> {
    /**
     * Native SQL returning each t_documento_a row whose generado column is 0, or an empty list.
     */
    @Query(value = "SELECT * FROM t_documento_a p WHERE p.generado = 0", nativeQuery = true)
    public List<DocumentoAndalucia> listadoProductosNG();
}
