/*
 * Concrete activity that gives BaseActivity the activity_menu layout.
 */
package bml.prods.instasave;

public class ConcreteBaseActivity extends BaseActivity {

    @Override
    protected int getLayoutId() {
        return R.layout.activity_menu;
    }
}
