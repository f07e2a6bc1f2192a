/*
 * Every cue goes through sound(), which keeps one shared timestamp, so a cue within 90 ms of any
 * earlier one is dropped rather than queued. Buttons made by button() replace the standard press
 * sound with click(), so they follow the same limit.
 */
package dev.axiom.industrial.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;

/** Throttled interface sounds and a button that plays its click through them. */
public final class UiFeedback {
    private static long last;

    private static void sound(SoundEvent event, float pitch, float volume) {
        long now = System.nanoTime();
        // 90_000_000 ns is 90 ms; e.g. a confirm 50 ms after a click stays silent, because the
        // click set last.
        if (now - last < 90_000_000L) return;
        last = now;
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(event, pitch, volume));
    }

    public static void click() {
        sound(SoundEvents.f_12490_.m_203334_(), 1.15F, 0.17F);
    }

    public static void confirm() {
        sound(SoundEvents.f_12216_.m_203334_(), 1.4F, 0.16F);
    }

    public static void retry() {
        sound(SoundEvents.f_12215_.m_203334_(), 0.9F, 0.12F);
    }

    public static Button button(int x, int y, int width, int height, Component label, Button.OnPress action) {
        return new QuietButton(x, y, width, height, label, action);
    }

    private static final class QuietButton extends Button {
        private QuietButton(int x, int y, int w, int h, Component label, OnPress action) {
            super(x, y, w, h, label, action, Button.f_252438_);
        }

        /**
         * Replaces the widget's own press sound so the default click does not also play.
         */
        @Override
        public void m_7435_(SoundManager manager) {
            click();
        }
    }

    private UiFeedback() {
    }
}
