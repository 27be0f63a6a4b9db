// Small replacement of the maker's utility library: hands the loggers a Context.
package com.axhive.logging;

import android.content.Context;

public interface ContextGetter {
	Context getContext();
}
