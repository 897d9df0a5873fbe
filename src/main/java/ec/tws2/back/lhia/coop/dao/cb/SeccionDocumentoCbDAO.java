/*
 * Repository for SeccionDocumentoCb sections keyed by Long, with a cached findAll.
 */
package ec.tws2.back.lhia.coop.dao.cb;

import ec.tws2.back.lhia.coop.entity.cb.SeccionDocumentoCb;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface SeccionDocumentoCbDAO extends JpaRepository<SeccionDocumentoCb, Long> {
    @Query(value = "SELECT * FROM t_seccion_documento_cb p WHERE p.generado = 0", nativeQuery = true)
    public List<SeccionDocumentoCb> listadoProductosNG();

    /**
     * Cached under promptsCREA; the no-argument call maps to a single cache entry, so rows saved
     * later stay unseen until it is evicted.
     */
    @Cacheable(value = "promptsCREA")
    @Override
    public List<SeccionDocumentoCb> findAll();
}
