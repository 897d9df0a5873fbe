package ec.tws2.back.lhia.coop.data;

import java.io.Serializable;

/**
 * A file attached to an EmailModel.
 */
public class FileModel implements Serializable {

	/**
	 * Change it only when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
}
