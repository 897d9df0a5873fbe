/*
 * Spring Data JPA repository for DocumentoCb entities keyed by Long, with inherited CRUD plus one
 * native query.
 */
package ec.tws2.back.lhia.coop.dao.cb;

import ec.tws2.back.lhia.coop.entity.cb.DocumentoCb;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoCbDAO extends JpaRepository<DocumentoCb, Long> {
    /**
     * Native SQL returning each t_documento_cb row whose generado column is 0, or an empty list.
     */
    @Query(value = "SELECT * FROM t_documento_cb p WHERE p.generado = 0", nativeQuery = true)
    public List<DocumentoCb> listadoProductosNG();
}
