/**
 * Makes Error Prone flag ignored return values throughout this package.
 */
@CheckReturnValue
package org.solrirel.link.lib.gson;

import com.google.errorprone.annotations.CheckReturnValue;
