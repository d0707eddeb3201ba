package com.ralnoro.authorization.bootstrap;

import org.springframework.core.Ordered;

/**
 * Marker interface for loading rule patches during bootstrap
 *
 */
public interface RulePatcher extends Ordered {

   /**
    * Ordered sorts lower values first, so patchers returning negative values run before this
    * default.
    */
   int DEFAULT_ORDER = 0;

   /**
    * Order in which a patcher will get loaded.
    * Implementing classes should override this as appropriate if they are
    * expected to apply patches at a specific time.
    */
   default int getOrder() {
      return DEFAULT_ORDER;
   }
}
