package com.belridex.ide.ui;
