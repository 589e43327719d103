// Stand-in for the runtime host: the components modules register, by tag name, and how the host
// makes one for an element of a page.
package io.dcloud.uniappxv.runtime;

import java.util.HashMap;
import java.util.Map;
import kotlin.jvm.functions.Function1;

public final class UniComponentRegistry {
  private static final Map<String, Function1<UniPage, UniElement>> components = new HashMap<>();

  private UniComponentRegistry() {
  }

  // A later registration under the same name replaces the earlier one.
  public static void registerComponent(String name, Function1<UniPage, UniElement> create) {
    components.put(name, create);
  }

  public static UniElement createComponent(String name, UniPage page) {
    Function1<UniPage, UniElement> create = components.get(name);
    if (create == null) {
      throw new IllegalArgumentException("no component registered as " + name);
    }
    return create.invoke(page);
  }
}
