package ec.tws2.back.lhia.coop.dao.cpjl;

import ec.tws2.back.lhia.coop.entity.cpjl.SeccionDocumentoCpjl;

import java.util.List;

import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

/**
 * Repository for the sections of a Cpjl document; besides the generado filter, it caches the full
 * listing.
 */
@Repository
public interface SeccionDocumentoCpjlDAO extends JpaRepository<SeccionDocumentoCpjl, Long> {
    /**
     * Native SQL selects rows with generado = 0; rows where generado is null or any other value
     * are left out.
     */
    @Query(value="SELECT * FROM t_seccion_documento_padre_julian_lorente p WHERE p.generado = 0", nativeQuery=true)
    public List<SeccionDocumentoCpjl> listadoProductosNG();
    /**
     * The first call loads every row into the "promptsCpjl" cache. Later calls return that list,
     * so saves and deletes made here are not seen until the entry is cleared.
     */
    @Override
    @Cacheable("promptsCpjl")
    public List<SeccionDocumentoCpjl> findAll();
}
