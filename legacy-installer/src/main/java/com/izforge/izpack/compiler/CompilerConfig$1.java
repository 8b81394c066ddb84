package com.izforge.izpack.compiler;
