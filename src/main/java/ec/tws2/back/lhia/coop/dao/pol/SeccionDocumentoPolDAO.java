package ec.tws2.back.lhia.coop.dao.pol;

import ec.tws2.back.lhia.coop.entity.pol.SeccionDocumentoPol;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Section repository for Pol documents, with the full listing cached.
 */
@Repository
public interface SeccionDocumentoPolDAO extends JpaRepository<SeccionDocumentoPol, Long> {
    /**
     * Native SQL keeps only rows whose generado column equals 0, so null rows are skipped.
     */
    @Query(value="SELECT * FROM t_seccion_documento_pol p WHERE p.generado = 0", nativeQuery=true)
    public List<SeccionDocumentoPol> listadoProductosNG();
    /**
     * The result is kept in the "promptsPol" cache after the first call. Writes through this
     * repository do not refresh it.
     */
    @Override
    @Cacheable("promptsPol")
    public List<SeccionDocumentoPol> findAll();
}
