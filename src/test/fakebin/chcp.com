#!/bin/sh
# TEST STAND-IN for Windows' chcp.com (tests run on Linux): the console code page of a Windows 10
# machine set to Western European.
echo "Active code page: 850"
