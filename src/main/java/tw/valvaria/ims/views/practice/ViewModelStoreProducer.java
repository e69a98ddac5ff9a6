/*
 * Returns the ViewModelStore of the owner held in the shared lazy. It resolves the same owner
 * instance that the factory and extras producers use, so the store and factory belong to one
 * owner.
 */
package tw.valvaria.ims.views.practice;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProducer extends Lambda implements Function0 {

    final Lazy ownerLazy;

    public ViewModelStoreProducer(Lazy ownerLazy) {
        super(0);
        this.ownerLazy = ownerLazy;
    }

    @Override
    public final ViewModelStore invoke() {
        return ((ViewModelStoreOwner) this.ownerLazy.getValue()).getViewModelStore();
    }
}
