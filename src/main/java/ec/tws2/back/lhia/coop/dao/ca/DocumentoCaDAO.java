/*
 * Spring Data JPA repository for DocumentoCa entities keyed by Long, with inherited CRUD plus one
 * native query.
 */
package ec.tws2.back.lhia.coop.dao.ca;

import ec.tws2.back.lhia.coop.entity.ca.DocumentoCa;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoCaDAO extends JpaRepository<DocumentoCa, Long> {
    /**
     * Native SQL returning each t_documento_ca row whose generado column is 0, or an empty list.
     */
    @Query(value = "SELECT * FROM t_documento_ca p WHERE p.generado = 0", nativeQuery = true)
    public List<DocumentoCa> listadoProductosNG();
}
