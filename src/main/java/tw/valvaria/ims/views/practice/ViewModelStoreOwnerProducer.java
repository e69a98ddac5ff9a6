/*
 * Adapts a producer into one returning a ViewModelStoreOwner by casting its result. It throws
 * ClassCastException if the result is no owner; ExamPracticeFragment wraps it in a lazy so it runs
 * once.
 */
package tw.valvaria.ims.views.practice;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreOwnerProducer extends Lambda implements Function0 {

    final Function0 ownerProducer;

    public ViewModelStoreOwnerProducer(Function0 ownerProducer) {
        super(0);
        this.ownerProducer = ownerProducer;
    }

    @Override
    public final ViewModelStoreOwner invoke() {
        return (ViewModelStoreOwner) this.ownerProducer.invoke();
    }
}
