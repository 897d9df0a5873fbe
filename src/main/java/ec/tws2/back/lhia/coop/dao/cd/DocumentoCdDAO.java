/*
 * Spring Data JPA repository for DocumentoCd entities keyed by Long, with inherited CRUD plus one
 * native query.
 */
package ec.tws2.back.lhia.coop.dao.cd;

import ec.tws2.back.lhia.coop.entity.cd.DocumentoCd;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface DocumentoCdDAO extends JpaRepository<DocumentoCd, Long> {
    /**
     * Native SQL returning each t_documento_cd row whose generado column is 0, or an empty list.
     */
    @Query(value = "SELECT * FROM t_documento_cd p WHERE p.generado = 0", nativeQuery = true)
    public List<DocumentoCd> listadoProductosNG();
}
