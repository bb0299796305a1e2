/**
 * Makes Error Prone flag ignored return values from methods in this package.
 */
@CheckReturnValue
package org.solrirel.link.lib.gson.reflect;

import com.google.errorprone.annotations.CheckReturnValue;
