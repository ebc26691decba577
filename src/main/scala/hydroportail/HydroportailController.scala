package hydroportail

import javax.inject.Singleton

/**
 * Bound by Module as an eager singleton; nothing in the code says what it serves, so it consumes nothing.
 */
@Singleton
class HydroportailController
