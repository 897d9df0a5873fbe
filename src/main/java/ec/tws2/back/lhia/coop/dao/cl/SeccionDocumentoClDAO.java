package ec.tws2.back.lhia.coop.dao.cl;

import ec.tws2.back.lhia.coop.entity.cl.SeccionDocumentoCl;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Repository for SeccionDocumentoCl rows, adding a filtered listing and a cached full listing.
 */
@Repository
public interface SeccionDocumentoClDAO extends JpaRepository<SeccionDocumentoCl, Long> {
    /**
     * Native SQL yields only rows with generado equal to 0; empty list when none exist.
     */
    @Query(value = "SELECT * FROM t_seccion_documento_cl p WHERE p.generado = 0", nativeQuery = true)
    public List<SeccionDocumentoCl> listadoProductosNG();

    /**
     * Cached under promptsCl, its own cache, so later inserts stay unseen until that entry is evicted.
     */
    @Cacheable(value = "promptsCl")
    @Override
    public List<SeccionDocumentoCl> findAll();
}
