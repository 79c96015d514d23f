/*
 * Inherits all FileProvider behavior unchanged and adds no members.
 */
package zenbelio.com.videoediting;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
