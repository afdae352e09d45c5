/*
 * Abstract ContentProvider base that keeps a Boolean per thread, one value for each thread.
 */
package cloud.torviria.abdulrahmansudais;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> inTransaction		= new ThreadLocal<Boolean>();
}
