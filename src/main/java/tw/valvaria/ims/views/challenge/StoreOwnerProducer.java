/*
 * Calls the wrapped producer and casts its result to ViewModelStoreOwner; the cast fails at run
 * time if the producer returns anything else.
 */
package tw.valvaria.ims.views.challenge;

import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class StoreOwnerProducer extends Lambda implements Function0 {
    final Function0 ownerProducer;

    public StoreOwnerProducer(Function0 function0) {
        super(0);
        this.ownerProducer = function0;
    }

    @Override
    public final ViewModelStoreOwner invoke() {
        return (ViewModelStoreOwner) this.ownerProducer.invoke();
    }
}
