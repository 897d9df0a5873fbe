package ec.tws2.back.lhia.coop.dao.ca;

import ec.tws2.back.lhia.coop.entity.ca.SeccionDocumentoCa;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Repository for SeccionDocumentoCa rows, adding a filtered listing and a cached full listing.
 */
@Repository
public interface SeccionDocumentoCaDAO extends JpaRepository<SeccionDocumentoCa, Long> {
    /**
     * Native SQL yields only rows with generado equal to 0; empty list when none exist.
     */
    @Query(value = "SELECT * FROM t_seccion_documento_ca p WHERE p.generado = 0", nativeQuery = true)
    public List<SeccionDocumentoCa> listadoProductosNG();

    /**
     * Cached under promptsCa, its own cache, so later inserts stay unseen until that entry is evicted.
     */
    @Cacheable(value = "promptsCa")
    @Override
    public List<SeccionDocumentoCa> findAll();
}
