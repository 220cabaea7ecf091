package com.belridex.ide.ui;

// synthetic class
class ButtonIcon$1
{
}
