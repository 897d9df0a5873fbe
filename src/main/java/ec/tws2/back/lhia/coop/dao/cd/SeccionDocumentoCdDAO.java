/*
 * Repository for SeccionDocumentoCd sections keyed by Long, with a native query over
 * t_seccion_documento_cd.
 */
package ec.tws2.back.lhia.coop.dao.cd;

import ec.tws2.back.lhia.coop.entity.cd.SeccionDocumentoCd;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SeccionDocumentoCdDAO extends JpaRepository<SeccionDocumentoCd, Long> {
    @Query(value = "SELECT * FROM t_seccion_documento_cd p WHERE p.generado = 0", nativeQuery = true)
    public List<SeccionDocumentoCd> listadoProductosNG();

    @Override
    public List<SeccionDocumentoCd> findAll();
}
