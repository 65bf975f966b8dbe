package cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Names, photo URIs and lookup keys of the phone's contacts, keyed by each form of their numbers.
 * CommonDataLoaderService fills the maps; the lists read them. Values may be null (a contact
 * without a photo), and the maps are written from the main thread and from a binder thread.
 */
public final class ContactCache {
    public static final Map<String, String> ContactNameCache = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> ContactImageCache = Collections.synchronizedMap(new HashMap<String, String>());
    public static final Map<String, String> ContactLookupCache = Collections.synchronizedMap(new HashMap<String, String>());

    private ContactCache() {
    }
}
