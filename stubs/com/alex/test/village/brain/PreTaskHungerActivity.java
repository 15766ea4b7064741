// Stand-in for the host villages mod: PreTaskHungerActivity, eat before work until hunger reaches a
// target (plain: eats carried meals one after another).
package com.alex.test.village.brain;

public class PreTaskHungerActivity extends Activity {
    private final float eatTo;
    private EatActivity meal;

    public PreTaskHungerActivity(float eatTo) {
        this.eatTo = eatTo;
    }

    @Override
    public String name() {
        return "eating before work";
    }

    @Override
    protected Status tick(Context ctx) {
        if (ctx.brain().needs().hunger >= eatTo) return Status.DONE;
        if (meal == null) meal = new EatActivity();
        Status s = meal.tickOuter(ctx);
        if (s == Status.RUNNING) return s;
        meal.stop(ctx);
        meal = null;
        return s == Status.DONE ? Status.RUNNING : Status.FAILED;
    }

    @Override
    public void stop(Context ctx) {
        if (meal != null) meal.stop(ctx);
        meal = null;
        super.stop(ctx);
    }
}
