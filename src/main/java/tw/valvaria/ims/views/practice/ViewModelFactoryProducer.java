/*
 * Chooses the factory ViewModelLazy uses to create the ViewModel. If the lazily resolved owner has
 * a default factory and it is non-null, that factory is used; otherwise the fragment's own default
 * factory is used.
 */
package tw.valvaria.ims.views.practice;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStoreOwner;

import kotlin.Lazy;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class ViewModelFactoryProducer extends Lambda implements Function0 {

    final Fragment fragment;

    final Lazy ownerLazy;

    public ViewModelFactoryProducer(Fragment fragment, Lazy ownerLazy) {
        super(0);
        this.fragment = fragment;
        this.ownerLazy = ownerLazy;
    }

    @Override
    public final ViewModelProvider.Factory invoke() {
        ViewModelProvider.Factory defaultViewModelProviderFactory;
        Fragment fragment = this.fragment;
        ViewModelStoreOwner viewModelStoreOwner = (ViewModelStoreOwner) this.ownerLazy.getValue();
        // In ExamPracticeFragment the owner is that same fragment, so both branches yield the
        // fragment's default factory.
        return ((viewModelStoreOwner instanceof HasDefaultViewModelProviderFactory) && (defaultViewModelProviderFactory = ((HasDefaultViewModelProviderFactory) viewModelStoreOwner).getDefaultViewModelProviderFactory()) != null) ? defaultViewModelProviderFactory : fragment.getDefaultViewModelProviderFactory();
    }
}
