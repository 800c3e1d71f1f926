// Stand-in for the IDE's action presentation (com.intellij.openapi.actionSystem): text, description, icon,
// visibility, enabled state and client properties. Java so callers can use both isEnabledAndVisible and
// setEnabledAndVisible(...).
package com.intellij.openapi.actionSystem;

import com.intellij.openapi.util.Key;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.swing.Icon;

/**
 * Setters fire no property change events, unlike the platform's Presentation, which tells its
 * listeners about each change.
 */
public class Presentation {
  private Supplier<String> textSupplier = () -> null;
  private String description;
  private Icon icon;
  private boolean visible = true;
  private boolean enabled = true;
  private final Map<Key<?>, Object> clientProperties = new HashMap<>();

  public String getText() {
    return textSupplier.get();
  }

  public void setText(String text) {
    textSupplier = () -> text;
  }

  public void setText(Supplier<String> text) {
    textSupplier = text;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Icon getIcon() {
    return icon;
  }

  public void setIcon(Icon icon) {
    this.icon = icon;
  }

  public boolean isVisible() {
    return visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean isEnabledAndVisible() {
    return enabled && visible;
  }

  public void setEnabledAndVisible(boolean enabledAndVisible) {
    enabled = enabledAndVisible;
    visible = enabledAndVisible;
  }

  public <T> void putClientProperty(Key<T> key, T value) {
    clientProperties.put(key, value);
  }

  @SuppressWarnings("unchecked")
  public <T> T getClientProperty(Key<T> key) {
    return (T)clientProperties.get(key);
  }

  public void copyFrom(Presentation other) {
    textSupplier = other.textSupplier;
    description = other.description;
    icon = other.icon;
    visible = other.visible;
    enabled = other.enabled;
    clientProperties.putAll(other.clientProperties);
  }
}
