/**
 * Makes Error Prone flag ignored return values in the annotations package.
 */
@CheckReturnValue
package org.solrirel.link.lib.gson.annotations;

import com.google.errorprone.annotations.CheckReturnValue;
