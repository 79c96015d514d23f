/*
 * Subclass of MediaController that only passes the two standard view constructors through to the
 * base class.
 */
package zenbelio.com.videoediting

import android.content.Context
import android.util.AttributeSet
import android.widget.MediaController

class CustomVideoController : MediaController{
    constructor(context: Context?) : super(context){}
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) { }
}
