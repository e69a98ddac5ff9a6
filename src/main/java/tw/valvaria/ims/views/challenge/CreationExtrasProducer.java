/*
 * Supplies CreationExtras for building the ViewModel, preferring an explicit extras producer when
 * one is given and it returns non-null.
 */
package tw.valvaria.ims.views.challenge;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelStoreOwner;
import androidx.lifecycle.viewmodel.CreationExtras;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class CreationExtrasProducer extends Lambda implements Function0 {
    final Function0 extrasProducer;
    final Lazy owner;

    public CreationExtrasProducer(Function0 function0, Lazy lazy) {
        super(0);
        this.extrasProducer = function0;
        this.owner = lazy;
    }

    @Override
    public final CreationExtras invoke() {
        CreationExtras extras;
        Function0 producer = this.extrasProducer;
        if (producer != null && (extras = (CreationExtras) producer.invoke()) != null) {
            return extras;
        }
        // Otherwise the owner's default extras are used when it has a default factory, and empty
        // extras when it does not. The challenge fragment passes null as the explicit producer, so
        // it always takes this fallback.
        ViewModelStoreOwner storeOwner = (ViewModelStoreOwner) this.owner.getValue();
        HasDefaultViewModelProviderFactory factoryOwner = storeOwner instanceof HasDefaultViewModelProviderFactory ? (HasDefaultViewModelProviderFactory) storeOwner : null;
        return factoryOwner != null ? factoryOwner.getDefaultViewModelCreationExtras() : CreationExtras.Empty.INSTANCE;
    }
}
