/*
 * Gives the ViewModelStore of the owner held in the shared Lazy, so the ViewModel lives in that
 * owner's store; reading it resolves the owner.
 */
package tw.valvaria.ims.views.challenge;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelStoreProducer extends Lambda implements Function0 {
    final Lazy owner;

    public ViewModelStoreProducer(Lazy lazy) {
        super(0);
        this.owner = lazy;
    }

    @Override
    public final ViewModelStore invoke() {
        return ((ViewModelStoreOwner) this.owner.getValue()).getViewModelStore();
    }
}
