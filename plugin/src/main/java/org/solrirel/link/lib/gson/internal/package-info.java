/**
 * Makes Error Prone flag ignored return values throughout the internal package.
 */
@CheckReturnValue
package org.solrirel.link.lib.gson.internal;

import com.google.errorprone.annotations.CheckReturnValue;
