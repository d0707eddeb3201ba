package com.ralnoro.authorization.bootstrap;

import org.springframework.core.Ordered;

/**
 * Marker interface for loading rules during bootstrap
 *
 */
public interface RuleLoader extends Ordered {

   /**
    * Ordered sorts lower values first, so loaders returning negative values run before this
    * default.
    */
   int DEFAULT_ORDER = 0;

   /**
    * Order in which a loader will get loaded.
    * Implementing classes should override this as appropriate if they are
    * expected to be run before or after default order (0).
    */
   default int getOrder() {
      return DEFAULT_ORDER;
   }
}
