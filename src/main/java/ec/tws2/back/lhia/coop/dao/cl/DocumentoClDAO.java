/*
 * Spring Data JPA repository for DocumentoCl entities keyed by Long, with inherited CRUD plus one
 * native query.
 */
package ec.tws2.back.lhia.coop.dao.cl;

import ec.tws2.back.lhia.coop.entity.cl.DocumentoCl;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoClDAO extends JpaRepository<DocumentoCl, Long> {
    /**
     * Native SQL returning each t_documento_cl row whose generado column is 0, or an empty list.
     */
    @Query(value = "SELECT * FROM t_documento_cl p WHERE p.generado = 0", nativeQuery = true)
    public List<DocumentoCl> listadoProductosNG();
}
