package ec.tws2.back.lhia.coop.dao.andalucia;

import ec.tws2.back.lhia.coop.entity.andalucia.SeccionDocumentoAndalucia;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Repository for SeccionDocumentoAndalucia rows, adding a filtered listing and a cached full
 * listing.
 */
@Repository
public interface SeccionDocumentoAndaluciaDAO extends JpaRepository<SeccionDocumentoAndalucia, Long> {
    /**
     * Native SQL yields only rows with generado equal to 0; an empty list when none exist.
     */
    @Query(value = "SELECT * FROM t_seccion_documento_a p WHERE p.generado = 0", nativeQuery = true)
    public List<SeccionDocumentoAndalucia> listadoProductosNG();

    /**
     * Cached under promptsAndalucia, its own cache, so rows saved later stay unseen until that entry is evicted.
     */
    @Cacheable(value = "promptsAndalucia")
    @Override
    public List<SeccionDocumentoAndalucia> findAll();
}
